package com.obvero.effectivesafearea;

public final class R {
    private R() {}
}
