package com.alvilia.psxandroid.activity;

import shell.ShellActivity;

/**
 * Top level Activity with no content of its own.
 */
public class TopActivity extends ShellActivity {
}
