package com.mivorio.dev540217.app739743;

/**
 * Base of the launcher screen.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
