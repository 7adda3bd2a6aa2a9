package cn.sharesdk.framework;

/**
 * A stand-in for ShareSDK's Platform (ShareSDK is served by no registry here): a share target
 * known by its name.
 */
public class Platform {

	private String name;

	public Platform(String name) {
		this.name = name;
	}
}
