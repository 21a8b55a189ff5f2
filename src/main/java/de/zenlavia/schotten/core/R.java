package de.zenlavia.schotten.core;

public final class R {
    private R() {}
}
