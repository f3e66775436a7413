/*
 * Stand-in for the business platform's message channels: the ways a message can be delivered.
 */
package kd.bos.message.api;

public enum MessageChannels {
    /** The message centre. */
    MC
}
