/*
 * Holds details of a running instance, with folder paths and authentication grouped into nested
 * Folder and Auth values. Every class here is built through a nested builder whose self-typed
 * parameter lets subclass builders chain their own methods. The constructor turns the builder's
 * boxed and list fields into final values, requires auth and copies the protocols into an array.
 */
package com.ixrevel.glue.internal.env;

import com.ixrevel.glue.internal.core.Check;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunningInstanceData {

	private final Folder folder;
	private final String gwURL;
	private final String version;
	private final String env;
	private final String region;
	private final Auth auth;
	private final java.time.Instant startupTimestamp;
	private final long pid;
	private final String[] protocols;
	private final String allowMultipleInstances;
	private final String build;

	/**
	 * Three folder paths stored as strings; none is checked, so any may be null.
	 */
	public static class Folder {

		private final String root;
		private final String log;
		private final String userData;

		protected Folder(Builder<?> builder) {
			this.root = builder.root;
			this.log = builder.log;
			this.userData = builder.userData;
		}

		public String getRoot() {
			return root;
		}

		public String getLog() {
			return log;
		}

		public String getUserData() {
			return userData;
		}

		@Override
		public String toString() {
			return "Folder{" +
					"root='" + root + '\'' +
					", log='" + log + '\'' +
					", userData='" + userData + '\'' +
					'}';
		}

		/**
		 * B is the concrete builder type: a subclass names itself as B so withRoot and the others
		 * return the subclass and chaining keeps its extra methods; self() is an unchecked cast
		 * that holds only when B matches the real class.
		 */
		public static class Builder<B extends Builder<B>> {

			private String root;
			private String log;
			private String userData;

			protected B self() {
				return (B) this;
			}

			public B withRoot(final String root) {
				this.root = root;
				return self();
			}

			public B withLog(final String log) {
				this.log = log;
				return self();
			}

			public B withUserData(final String userData) {
				this.userData = userData;
				return self();
			}

			public Folder build() {
				return new Folder(this);
			}
		}
	}

	/**
	 * Authentication type and user name, both unchecked; RunningInstanceData requires an Auth to
	 * be present.
	 */
	public static class Auth {

		private final String type;
		private final String userName;

		protected Auth(Builder<?> builder) {
			this.type = builder.type;
			this.userName = builder.userName;
		}

		public String getType() {
			return type;
		}

		public String getUserName() {
			return userName;
		}

		@Override
		public String toString() {
			return "Auth{" +
					"type='" + type + '\'' +
					", userName='" + userName + '\'' +
					'}';
		}

		public static class Builder<B extends Builder<B>> {

			private String type;
			private String userName;

			protected B self() {
				return (B) this;
			}

			public B withType(final String type) {
				this.type = type;
				return self();
			}

			public B withUserName(final String userName) {
				this.userName = userName;
				return self();
			}

			public Auth build() {
				return new Auth(this);
			}
		}
	}

	/**
	 * Each constant holds its string form in name, e.g. IN_DIFFERENT_ENV_REGION holds
	 * "inDifferentEnvRegion".
	 */
	public enum AllowMultipleInstances {
		NEVER("never"),
		IN_DIFFERENT_ENV_REGION("inDifferentEnvRegion");

		private final String name;

		AllowMultipleInstances(final String name) {
			this.name = name;
		}

	}

	protected RunningInstanceData(final Builder<?> builder) {
		this.folder = builder.folder;
		this.gwURL = builder.gwURL;
		this.version = builder.version;
		this.env = builder.env;
		this.region = builder.region;
		// auth is the only required field: calling build without withAuth throws
		// IllegalArgumentException.
		this.auth = Check.notNull(builder.auth, "auth");
		// A timestamp that was never set stays null and gives a null Instant; a set value of 1500
		// gives an Instant 1.5 seconds after the epoch.
		this.startupTimestamp = builder.startupTimestamp == null ? null : Instant.ofEpochMilli(builder.startupTimestamp);
		// A pid that was never set becomes -1.
		this.pid = builder.pid == null ? -1L : builder.pid;
		// Copying into a new array means protocols added to the builder after build do not reach
		// this object, and each build gets its own array.
		this.protocols = builder.protocols.toArray(new String[0]);
		this.allowMultipleInstances = builder.allowMultipleInstances;
		this.build = builder.build;
	}

	public Folder getFolder() {
		return folder;
	}

	public String getGwURL() {
		return gwURL;
	}

	public String getVersion() {
		return version;
	}

	public String getEnv() {
		return env;
	}

	public String getRegion() {
		return region;
	}

	public Auth getAuth() {
		return auth;
	}

	public java.time.Instant getStartupTimestamp() {
		return startupTimestamp;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the protocol contents rather than the array's identity.
		return "RunningInstanceData{" +
				"folder=" + folder +
				", gwURL='" + gwURL + '\'' +
				", version='" + version + '\'' +
				", env='" + env + '\'' +
				", region='" + region + '\'' +
				", auth=" + auth +
				", startupTimestamp=" + startupTimestamp +
				", pid=" + pid +
				", protocols=" + Arrays.toString(protocols) +
				", allowMultipleInstances='" + allowMultipleInstances + '\'' +
				", build='" + build + '\'' +
				'}';
	}

	public static class Builder<B extends Builder<B>> {

		private Folder folder;
		private String gwURL;
		private String version;
		private String env;
		private String region;
		private Auth auth;
		/**
		 * Boxed so that null means not set; the with-methods take a primitive long, so once set
		 * the value cannot go back to null.
		 */
		private Long startupTimestamp;
		private Long pid;
		/**
		 * Protocols accumulate across calls, keep their order and may repeat; withProtocols and
		 * withProtocol both append.
		 */
		private final List<String> protocols = new ArrayList<>();
		private String allowMultipleInstances;
		private String build;

		protected B self() {
			return (B) this;
		}

		public B withFolder(final Folder folder) {
			this.folder = folder;
			return self();
		}

		public B withGwURL(final String gwURL) {
			this.gwURL = gwURL;
			return self();
		}

		public B withVersion(final String version) {
			this.version = version;
			return self();
		}

		public B withEnv(final String env) {
			this.env = env;
			return self();
		}

		public B withRegion(final String region) {
			this.region = region;
			return self();
		}

		public B withAuth(final Auth auth) {
			this.auth = auth;
			return self();
		}

		public B withStartupTimestamp(final long startupTimestamp) {
			this.startupTimestamp = startupTimestamp;
			return self();
		}

		public B withPid(final long pid) {
			this.pid = pid;
			return self();
		}

		/**
		 * A null Iterable throws NullPointerException from forEach.
		 */
		public B withProtocols(Iterable<String> protocols) {
			protocols.forEach(this::withProtocol);
			return self();
		}

		public B withProtocol(String protocol) {
			this.protocols.add(protocol);
			return self();
		}

		public B withAllowMultipleInstances(String allowMultipleInstances) {
			this.allowMultipleInstances = allowMultipleInstances;
			return self();
		}

		public B withBuild(String build) {
			this.build = build;
			return self();
		}

		public RunningInstanceData build() {
			return new RunningInstanceData(this);
		}
	}
}
