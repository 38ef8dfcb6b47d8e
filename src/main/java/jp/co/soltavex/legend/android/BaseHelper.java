/*
 * Empty abstract base class with no members.
 */
package jp.co.soltavex.legend.android;

public abstract class BaseHelper {
}
