// Stand-in for ML Kit's language identifier (com.google.mlkit:language-id is not served here). The
// identification itself is done by the served Optimaize language detector and its n-gram profiles,
// on a background thread; the Task's listeners run on the main thread, as ML Kit's do. As in ML Kit,
// languages under 0.01 confidence are left out, and a text with none is "und".
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class LanguageIdentifier {
    static final LanguageIdentifier INSTANCE = new LanguageIdentifier();
    private static final float CONFIDENCE_THRESHOLD = 0.01f;

    private final Executor executor = Executors.newSingleThreadExecutor();
    private LanguageDetector detector;

    private LanguageIdentifier() {
    }

    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
        return Tasks.call(executor, () -> {
            List<IdentifiedLanguage> languages = new ArrayList<>();
            for (DetectedLanguage language : detector().getProbabilities(
                    CommonTextObjectFactories.forDetectingShortCleanText().forText(text))) {
                if (language.getProbability() >= CONFIDENCE_THRESHOLD) {
                    languages.add(new IdentifiedLanguage(language.getLocale().toString(), (float) language.getProbability()));
                }
            }
            return languages.isEmpty() ? Collections.singletonList(new IdentifiedLanguage("und", 1f)) : languages;
        });
    }

    private synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }
}
