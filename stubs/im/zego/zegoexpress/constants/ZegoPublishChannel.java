// Stand-in for the ZEGO Express RTC engine's publish channels.
package im.zego.zegoexpress.constants;

public enum ZegoPublishChannel {
    MAIN
}
