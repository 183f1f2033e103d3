/*
 * Serializable record of one offline track: its track id, the id and type of the content it
 * belongs to, and the user id. It has a readable toString and a field-by-field equality check.
 */
package com.selrarel.android.sdk.core;

import java.io.Serializable;

/**
 * OfflineTrack reference
 */
class SWOfflineTrackReference implements Serializable {

 private static final long serialVersionUID = 1983348973050089990L;

 public long trackId;
 public long contentId;
 public String contentType;
 public String userId;

 public SWOfflineTrackReference(long pTrackId, long pContentId, String pContentType, String pUserId) {
  this.trackId = pTrackId;
  this.contentId = pContentId;
  this.contentType = pContentType;
  this.userId = pUserId;
 }

 @Override
 public String toString() {
  StringBuilder sb = new StringBuilder();
  sb.append("[" + getClass().getSimpleName() + " description => ");
  sb.append("trackId:" + trackId + ", ");
  sb.append("contentId:" + contentId + ", ");
  sb.append("contentType:" + contentType + ", ");
  sb.append("userId:" + userId + "]");
  return sb.toString();
 }

 /**
  * True only when track id, content id and user id match exactly and contentType matches ignoring
  * case, so "album" and "ALBUM" count as the same type.
  */
 public boolean equals(SWOfflineTrackReference o) {
  if (o == null) {
   return false;
  }
  return o.trackId == this.trackId && o.userId.equals(this.userId) && o.contentId == this.contentId && o.contentType.equalsIgnoreCase(this.contentType);
 }

}
