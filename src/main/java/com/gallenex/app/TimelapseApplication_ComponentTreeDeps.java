/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.gallenex.app;

public final class TimelapseApplication_ComponentTreeDeps {
}
