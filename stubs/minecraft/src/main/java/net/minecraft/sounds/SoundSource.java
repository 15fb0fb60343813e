/* Stands in for Minecraft (not its code): the volume category of a sound. */
package net.minecraft.sounds;

/** Sound categories. */
public enum SoundSource { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI }
