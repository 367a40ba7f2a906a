package app.lifecycle;

/** Base class of ApiHolder; it has no members. */
public class ApiClientBase {
}
