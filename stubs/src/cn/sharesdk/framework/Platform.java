/*
 * Stands in for cn.sharesdk.framework.Platform of the ShareSDK social-sharing SDK.
 * A local stand-in for an outside SDK that is not served by any registry: it shares nothing
 * over the network, it only records what reached the platform (getLastShare()).
 */
package cn.sharesdk.framework;

/** 一个分享平台（微信、微博……）。share() 只记下最后一次分享的内容。 */
public class Platform {
	private final String name;
	private ShareParams lastShare;

	public Platform(String name) {
		this.name = name;
	}

	/** 平台名，如 "Wechat"、"SinaWeibo" */
	public String getName() {
		return name;
	}

	/** 是否关闭 SSO 授权：本地平台不授权，无需处理 */
	public void SSOSetting(boolean disable) {
	}

	/** 分享：记下参数 */
	public void share(ShareParams params) {
		lastShare = params;
	}

	/** 最后一次分享到本平台的参数，没有分享过时为 null */
	public ShareParams getLastShare() {
		return lastShare;
	}

	/** 清除记录 */
	public void reset() {
		lastShare = null;
	}

	@Override
	public String toString() {
		return name;
	}

	/** 分享参数 */
	public static class ShareParams {
		private String title;
		private String titleUrl;
		private String text;
		private String imagePath;
		private String url;
		private String site;
		private String siteUrl;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitleUrl() {
			return titleUrl;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}
	}
}
