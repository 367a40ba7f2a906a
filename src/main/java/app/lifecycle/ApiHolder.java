/*
 * Generic holder typed by an Api.ApiOptions subtype; it adds no members to ApiClientBase.
 */
package app.lifecycle;

import com.google.android.gms.common.api.Api;

public final class ApiHolder<O extends Api.ApiOptions> extends ApiClientBase {

}
