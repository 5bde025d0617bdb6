package com.ralverio.party.audio

/**
 * Device information
 * @property id device id.
 * @property name device name.
 * @property input true if input avaiable.
 * @property output true if output avaiable.
 * @property builtinSpeaker true if built in speaker.
 */
data class AudioDevice(
    var id: Int,
    var name: String,
    var input: Boolean,
    var output: Boolean,
    var builtinSpeaker: Boolean
) {

}
