package com.brinodex.polarh10ecganalysis;

public final class BuildConfig {
}
