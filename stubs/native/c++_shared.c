/*
 * libc++_shared stand-in: the C++ runtime that the NDK ships with an app and that SecureKey and
 * NativeResource load before their libraries. Those stand-ins are C and need no C++ runtime, so it
 * only loads (it defines nothing).
 */
