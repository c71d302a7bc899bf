/*
 * Value holder for one ad: id, click URL, text, image path, icon label and an AdvertisementType.
 * hashCode and equals both use all six fields and treat a null field as equal only to null, so two
 * ads with identical contents match in hash sets and lists.
 */
package com.syromex.sdk;

/** 
 * Ad
 */
public class Advertisement {

	private String id;

	private String clickUrl;

	private String adText;

	private String imagePath;

	private String iconLabel;
	
	private AdvertisementType bannerType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getAdText() {
		return adText;
	}

	public void setAdText(String adText) {
		this.adText = adText;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getIconLabel() {
		return iconLabel;
	}

	public void setIconLabel(String iconLabel) {
		this.iconLabel = iconLabel;
	}

	public AdvertisementType getBannerType() {
		return bannerType;
	}

	public void setBannerType(AdvertisementType type) {
		this.bannerType = type;
	}

	@Override
	public int hashCode() {
		// Each field folds in as hash = 97 * hash + fieldHash, with null contributing 0. Starting
		// at 3, an all-null ad reaches 291 after the id step; later steps wrap around the int
		// range without error.
		int hash = 3;
		hash = 97 * hash + (this.id != null ? this.id.hashCode() : 0);
		hash = 97 * hash + (this.clickUrl != null ? this.clickUrl.hashCode() : 0);
		hash = 97 * hash + (this.adText != null ? this.adText.hashCode() : 0);
		hash = 97 * hash + (this.imagePath != null ? this.imagePath.hashCode() : 0);
		hash = 97 * hash + (this.iconLabel != null ? this.iconLabel.hashCode() : 0);
        hash = 97 * hash + (this.bannerType != null ? this.bannerType.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass instance never equals an Advertisement, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Advertisement other = (Advertisement) obj;
		if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
			return false;
		}
		if ((this.clickUrl == null) ? (other.clickUrl != null) : !this.clickUrl.equals(other.clickUrl)) {
			return false;
		}
		if ((this.adText == null) ? (other.adText != null) : !this.adText.equals(other.adText)) {
			return false;
		}
		if ((this.imagePath == null) ? (other.imagePath != null) : !this.imagePath.equals(other.imagePath)) {
			return false;
		}
		if ((this.iconLabel == null) ? (other.iconLabel != null) : !this.iconLabel.equals(other.iconLabel)) {
			return false;
		}
        // Enum constants are singletons, so reference comparison is enough for bannerType.
        if (this.bannerType != other.bannerType) {
            return false;
        }
		return true;
	}

	@Override
	public String toString() {
		// Every field is included, and null ones print as "null".
		return "Advertisement{" + "id=" + id + ", clickUrl=" + clickUrl + ", adText=" + adText 
				+ ", imagePath=" + imagePath + ", iconLabel=" + iconLabel + ", bannerType=" + bannerType + '}';
	}
	
}
