package com.sendbird.android.auth.handler

/**
 * Session events for the app; what it receives is declared by the chat layer.
 */
internal interface AuthSessionHandler
