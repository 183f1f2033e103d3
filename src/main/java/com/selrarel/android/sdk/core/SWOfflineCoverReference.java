/*
 * Serializable record tying a numeric cover name to a cover file path and a class, with a readable
 * toString and an equality check on the name alone.
 */
package com.selrarel.android.sdk.core;

import java.io.Serializable;

public class SWOfflineCoverReference implements Serializable {
	
	private static final long serialVersionUID = 2427553685244453269L;

	public Long coverName;
	public String coverFilePath;
	public Class type;
	
	public SWOfflineCoverReference(Long pCoverName, String pCoverFilePath, Class type) {
		this.coverName = pCoverName;
		this.coverFilePath = pCoverFilePath;
		this.type = type;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[" + getClass().getSimpleName() + " description => ");
		sb.append("coverName:" + coverName + ", ");
		sb.append("coverFilePath:" + coverFilePath + ", ");
		sb.append("coverType:" + type + "]");
		return sb.toString();
	}

	/**
	 * Matches on coverName only, so the path and type may differ; a null name equals only another
	 * null name.
	 */
	public boolean equals(SWOfflineCoverReference o) {
		if (o == null) {
			return false;
		}
		return o.coverName == null ? coverName == null : o.coverName.equals(coverName);
	}
	

}
