package com.ixrevel.glue.internal.env;

import com.ixrevel.glue.internal.Environment;
import com.ixrevel.glue.internal.core.Check;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

/**
 * An internal helper class to supply the environment variable extractor with the Instance Starting Context string
 * provided as a command line argument.
 *
 */
class CommandLineArgumentContextSupport {

	/**
	 * The expected argument form is --gdStartupContext=<escaped text>.
	 */
	static final String PREFIX = "--gdStartupContext=";

	/**
	 * Escape the supplied string, to insure it is received WYSIWYG.
	 *
	 * @param text to encode.
	 * @return the escaped text.
	 */
	static String escape(final String text) {
		// The backtick is escaped first so the backticks added by later replacements are not
		// doubled. Example: a "b` becomes a`s`qb``.
		return Check.notNull(text, "text")
				.replace("`", "``")
				.replace(" ", "`s")
				.replace("\"", "`q");
	}

	/**
	 * Unescape the supplied string.
	 *
	 * @param text to un-escape.
	 * @return the un-escaped text.
	 */
	static String unescape(final String text) {
		Check.notNull(text, "text");

		final StringBuilder result = new StringBuilder();
		boolean unquote = false;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// After a backtick, s gives a space and q gives a quote; any other character is kept,
			// so `` gives one backtick. A trailing lone backtick is dropped.
			if (unquote) {
				if (c == 's') {
					result.append(' ');
				} else if (c == 'q') {
					result.append('"');
				} else {
					result.append(c);
				}
				unquote = false;
			} else {
				if (c == '`') {
					unquote = true;
				} else {
					result.append(c);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Wrap the supplied {@link Environment} variable extractor.
	 *
	 * @param extractor to wrap.
	 * @return wrapped variable extractor.
	 */
	static Function<String, String> wrap(final Function<String, String> extractor) {
		// The command line is consulted only for _GD_STARTING_OPTIONS_, and the first matching
		// argument after the first wins. Every other name, or no match, falls back to the
		// extractor. A null name throws NullPointerException.
		return name -> (name.equals(StartingOptionsFactory.GD_STARTING_OPTIONS)
				? Arrays.stream(Environment.getCommandLineArgs())
				.skip(1) // skip the first argument
				.filter(arg -> arg.startsWith(PREFIX))
				.findFirst()
				.map(arg -> arg.substring(PREFIX.length()))
				.map(CommandLineArgumentContextSupport::unescape) // un-escape!
				: Optional
				.<String>empty())
				.orElseGet(
						() -> extractor.apply(name) // fall back to the wrapped extractor
				);
	}
}
