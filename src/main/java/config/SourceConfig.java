package config;

/**
 * Configuration held by imagepool.PlatformCompatDelegate kind 15.
 */
public final class SourceConfig {
}
