package org.app.base;

/**
 * Root of the app's named objects; it keeps Object's behaviour.
 */
public class BaseObject {
}
