package text;

/**
 * Superclass of CharUtils (kotlin-stdlib Char extensions); CharUtils uses none of its members.
 */
public class CharExtensions {
}
