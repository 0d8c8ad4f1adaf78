package com.zenvetro.reeve.mobile;

public final class BuildConfig {
}
