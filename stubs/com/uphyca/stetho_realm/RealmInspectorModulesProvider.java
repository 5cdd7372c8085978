// Stand-in for stetho-realm's RealmInspectorModulesProvider: hands Stetho its default inspector modules.
package com.uphyca.stetho_realm;

import android.content.Context;

import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public class RealmInspectorModulesProvider implements InspectorModulesProvider {
    private final Context _context;

    private RealmInspectorModulesProvider(Context context) {
        _context = context;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public Iterable<ChromeDevtoolsDomain> get() {
        // No Realm inspection is added here; only Stetho's default modules are returned.
        return Stetho.defaultInspectorModulesProvider(_context).get();
    }

    public static class Builder {
        private final Context _context;

        private Builder(Context context) {
            _context = context;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider(_context);
        }
    }
}
