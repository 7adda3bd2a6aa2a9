package cn.sharesdk.wechat.favorite;

/**
 * A stand-in for ShareSDK's WeChat Favorites platform: only its name.
 */
public class WechatFavorite {

	public static final String NAME = "WechatFavorite";
}
