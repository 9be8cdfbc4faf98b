/*
 * A marker type: a TaskManager runs each task whose event class this matches.
 */
package lab.mars.m2m.nami.core.task;

public interface Event {
}
