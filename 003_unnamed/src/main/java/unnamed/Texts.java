/*
 * Holds two shared string constants: a header prefix and a user-agent.
 */
package unnamed;

public final class Texts {
    public static final String headerPrefix = "header";
    public static final String defaultUserAgent = "Mail/3.5";
}
