package com.ringcentral.edmessagingmapssdk;

/**
 * The optional maps add-on that AttachmentsState looks up by name, present as a host with it would have it.
 */
public class EngageDigitalMessagingMaps {
}
