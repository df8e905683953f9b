package com.drabelio.plugin;

public final class R {
    private R() {
    }
}
