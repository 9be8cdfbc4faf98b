/*
 * A resource that reports its state tag, which a filter's sts and stb bound.
 */
package lab.mars.m2m.protocol;

public interface HasStateTag {
    Integer getStateTag();
}
