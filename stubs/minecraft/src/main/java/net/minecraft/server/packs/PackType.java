/* Stands in for Minecraft (not its code): client resources or server data. */
package net.minecraft.server.packs;

/** Pack kinds. */
public enum PackType { CLIENT_RESOURCES, SERVER_DATA }
