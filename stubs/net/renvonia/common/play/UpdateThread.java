// Stand-in for the CMSV6 video SDK's UpdateThread: the base class of the SDK's download classes (no member is used).
package net.renvonia.common.play;

public class UpdateThread {
}
