/*
 * Callback type that receives a Result carrying either a value or a failure.
 */
package com.ralverio.party.core

internal typealias CompletionBlock<T> = (Result<T>) -> Unit
