package ac.epsilon.session;

/** Whether a chunk batch end arrived inside a bundle or on its own. */
enum Arrival {BUNDLED, ALONE}
