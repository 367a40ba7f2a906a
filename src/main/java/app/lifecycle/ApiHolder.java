package app.lifecycle;

import app.api.ApiContainer;

/**
 * Adds no members; it only binds the options type O to ApiClientBase.
 */
public final class ApiHolder<O extends ApiContainer.ApiOptions> extends ApiClientBase {

}
