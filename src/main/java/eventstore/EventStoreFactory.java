/*
 * Supplies the database name as a Factory<String>: each get() takes a Context from the provider
 * and asks ApiCallable.getDatabaseName for the name.
 */
package eventstore;

import android.content.Context;

import inject.Factory;
import inject.Preconditions;
import provider.Provider;

public final class EventStoreFactory implements Factory<String> {

    private final Provider<Context> contextProvider;

    public EventStoreFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static EventStoreFactory create(Provider<Context> contextProvider) {
        return new EventStoreFactory(contextProvider);
    }

    public static String provideDatabaseName(Context appContext) {
        // A null name fails here with the given message instead of reaching callers.
        return Preconditions.checkNotNull(ApiCallable.getDatabaseName(appContext), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideDatabaseName(this.contextProvider.get());
    }
}
