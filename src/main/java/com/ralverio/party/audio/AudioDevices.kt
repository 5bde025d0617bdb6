/*
 * Wraps a list of AudioDevice entries in one mutable data holder.
 */
package com.ralverio.party.audio

data class AudioDevices(var devices: List<AudioDevice>) {

}
