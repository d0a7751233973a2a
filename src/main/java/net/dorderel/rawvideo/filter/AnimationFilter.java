/*
 * Declares one callback that receives a long position value.
 */
package net.dorderel.rawvideo.filter;

public interface AnimationFilter {

    void setPosition(long position);
}
