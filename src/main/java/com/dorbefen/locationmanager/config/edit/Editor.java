package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.ConfigState;

/**
 * Editor for building an immutable {@link ConfigState} from a base state + sparse overrides.
 *
 * <p>Use the nested group editors to stage updates, then commit to apply them through the
 * {@link TSConfig} owner. Hydration can be tracked separately with {@link Source#HYDRATE}.</p>
 *
 * <p><b>Source semantics:</b></p>
 * <ul>
 *   <li>{@link Source#USER} — explicit user-driven updates; set keys are tracked as explicit</li>
 *   <li>{@link Source#HYDRATE} — fills from existing state; set keys are not tracked as explicit</li>
 * </ul>
 *
 */
public final class Editor {
    /** Base config snapshot being edited. */
    final ConfigState base;
    /** Editor for HTTP group. */
    final HttpEditor http;
    /** Editor for GEO group. */
    final GeoEditor geo;
    /** Editor for ACTIVITY group. */
    final ActivityEditor activity;
    /** Editor for PERSISTENCE group. */
    final PersistenceEditor persistence;
    /** Editor for APP group. */
    final AppEditor app;
    /** Editor for LOGGER group. */
    final LoggerEditor logger;
    /** Editor for AUTH group. */
    final AuthEditor auth;
    /** Source of this editor instance (USER or HYDRATE). */
    final Source source;
    /** Target TSConfig for commits. */
    final TSConfig owner;

    /**
     * Create a composite editor over a {@link ConfigState}.
     *
     * <p>The {@code source} indicates whether this editor is being used for hydration,
     * allowing the pipeline to differentiate seed-style fills from user-intent overrides.</p>
     *
     * @param owner      target TSConfig to commit into
     * @param state      base ConfigState to edit
     * @param source     source of this editor (USER or HYDRATE); null means USER
     *
     */
    public Editor(TSConfig owner, ConfigState state, Source source) {
        this.owner = owner;
        this.base = state;
        // A null source is treated as USER.
        this.source = source != null ? source : Source.USER;

        // Hydrated sets are never explicit, so userConfigured and wasExplicitlySet stay false for
        // them.
        boolean trackExplicit = (this.source == Source.USER);
        // state must be non-null. Each group editor edits its own slice of state.
        this.http = new HttpEditor(state.http, trackExplicit);
        this.geo = new GeoEditor(state.geo, trackExplicit);
        this.activity = new ActivityEditor(state.activity, trackExplicit);
        this.persistence = new PersistenceEditor(state.persistence, trackExplicit);
        this.app = new AppEditor(state.app, trackExplicit);
        this.logger = new LoggerEditor(state.logger, trackExplicit);
        this.auth = new AuthEditor(state.auth, trackExplicit);
    }

    /**
     * Convenience: defaults to {@link Source#USER}.
     *
     */
    public Editor(TSConfig owner, ConfigState state) {
        this(owner, state, Source.USER);
    }

    /**
     * Access the HTTP group editor.
     *
     * @return HTTP group editor
     */
    public HttpEditor http() { return http; }

    /**
     * Access the GEO group editor.
     *
     * @return Geo group editor
     */
    public GeoEditor geo() { return geo; }

    /**
     * Access the ACTIVITY group editor.
     *
     * @return Activity group editor
     */
    public ActivityEditor activity() { return activity; }

    /**
     * Access the PERSISTENCE group editor.
     *
     * @return Persistence group editor
     */
    public PersistenceEditor persistence() { return persistence; }

    /**
     * Access the APP group editor.
     *
     * @return AppEditor
     */
    public AppEditor app() { return app; }

    /**
     * Access the LOGGER group editor.
     *
     * @return Logger group editor
     */
    public LoggerEditor logger() { return logger; }

    /**
     * Access the AUTH group editor.
     *
     * @return Auth group editor
     */
    public AuthEditor auth() { return auth; }

    /**
     * Construct a new immutable {@link ConfigState} by applying all staged group edits.
     *
     * @return newly built state snapshot
     */
    public ConfigState build() {
        // Groups build left to right in this order, which must match ConfigState's constructor.
        // Any group failure throws and no snapshot is produced.
        return new ConfigState(
            http.build(),
            geo.build(),
            activity.build(),
            persistence.build(),
            app.build(),
            logger.build(),
            auth.build()
        );
    }

    /**
     * Hand this editor to the owning {@link TSConfig} for commit.
     */
    public void commit() {
        // Nothing is applied here; the owner performs the commit.
        owner.commit(this);
    }

    /**
     * Convenience: true if this editor is used for hydration.
     */
    public boolean isHydrating() {
        return source == Source.HYDRATE;
    }

    /**
     * Identifies the origin of changes captured by this editor.
     */
    public enum Source { USER, HYDRATE }
}
