package com.bradania.android.sdk.Models.Config;

/** A circle (radius in metres) in which a job does not run; the same fields as a TestArea. */
public class IgnoreArea extends TestArea {
}
