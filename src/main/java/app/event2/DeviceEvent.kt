/*
 * React Native UI event carrying a caller-chosen name and an optional WritableMap payload for a
 * given surface and view.
 */
package app.event2

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class DeviceEvent(
  private val eventName: String,
  private val eventData: WritableMap?,
  surfaceId: Int,
  viewTag: Int,
) : Event<DeviceEvent>(surfaceId, viewTag) {

  override fun getEventName() = eventName

  override fun getEventData() = eventData
}
