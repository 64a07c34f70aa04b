package com.dorrotec.sim3g.suportdats.enums;

/**
 * Each constant returns the package name of one client build; the method is abstract, so a new
 * constant must supply its own value.
 */
public enum EPackageAppSupport {
	/**
	 * Usado em client maven.
	 */
	SFA_PADRAO_MAVEN {
		@Override
		public String getPackageName() {
			return "com.dorrotec.sim3g";
		}
	},

	/**
	 * Usado em client pedidoengine gradle.
	 */
	SFA_PEDIDOENGINE_GRADLE {
		@Override
		public String getPackageName() {
			return "com.dorrotec.sim3g.cliente.pedidoengine.app";
		}
	},

	/**
	 * Usado em client cooxupeagro gradle.
	 */
	SFA_COOXUPE_AGRO_GRADLE {
		@Override
		public String getPackageName() {
			return "com.dorrotec.sim3g.cliente.cooxupeagro.app";
		}
	};

	public abstract String getPackageName();

}
