/*
 * Lists the ways of playing tracks; only STREAM exists.
 */
package com.mivorio.dev137436.app246764;

/**
 * How the audio screens play their tracks. STREAM plays them through AudioService.
 */
enum PlayerType
{
    STREAM
}
