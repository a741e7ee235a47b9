/*
 * Main-thread task that replays the loader's stored display request once the modlet fetch
 * completes.
 */
package com.selvevo.shared.controller;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
final class DisplayRunnable implements Runnable {

    private final DevicesLoader loader;
    private final boolean seamless;

    @Override
    public void run() {
        loader.display(loader.activity, seamless);
    }
}
