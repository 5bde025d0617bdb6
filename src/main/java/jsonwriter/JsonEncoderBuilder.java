/*
 * Builds JSON writers from per-class encoders kept in two maps, where registerEncoder and
 * putValueEncoder each remove the other map's entry so a class has at most one encoder kind. The
 * constructor preloads value encoders for String, Boolean and Date. buildWriter returns a
 * TelemetryReporter that creates a fresh JsonValueWriter on every encode call from the builder's
 * maps, fallback encoder and format flag. Those fields are read at each call, not when buildWriter
 * runs, so later setFormatOutput or register calls also change already built reporters.
 */
package jsonwriter;

import encoderconfig.EncoderConfigurator;
import encoderconfig.EncoderRegistry;
import encoders.EncodingException;
import encoders.ObjectEncoder;
import encoders.TelemetryReporter;
import encoders.ValueEncoder;
import encoders.ValueResolver;
import encoders.ValueSink;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder implements EncoderRegistry<JsonEncoderBuilder> {

    /**
     * Default fallback; it throws for any value whose class has no registered encoder.
     */
    private static final ObjectEncoder<Object> unknownTypeEncoder
        = (JsonEncoderBuilder::throwNoEncoder);

    private static final ValueEncoder<String> stringEncoder
        = (JsonEncoderBuilder::encodeString);

    private static final ValueEncoder<Boolean> booleanEncoder
        = (JsonEncoderBuilder::encodeBoolean);

    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
    /**
     * Handed to every JsonValueWriter for values without a matching encoder; nothing shown
     * reassigns it.
     */
    private ObjectEncoder<Object> fallbackEncoder = unknownTypeEncoder;
    private boolean formatOutput = false;

    public JsonEncoderBuilder() {
        putValueEncoder(String.class, stringEncoder);
        putValueEncoder(Boolean.class, booleanEncoder);
        putValueEncoder(Date.class, dateEncoder);
    }

    /**
     * The message uses getCanonicalName, which is null for anonymous and local classes, so such
     * values produce "type null".
     */
    private static void throwNoEncoder(Object value, ValueResolver resolver) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass()
                .getCanonicalName());
    }

    private static void encodeString(String value, ValueSink resolver)
        throws IOException
    {
        resolver.writeString(value);
    }

    private static void encodeBoolean(Boolean value, ValueSink resolver)
        throws IOException
    {
        resolver.writeBoolean(value);
    }

    public TelemetryReporter buildWriter() {
        return new TelemetryReporter() {

            @Override
            public void encode(final Object value, final Writer writer)
                throws IOException
            {
                // Built per call, so separate encode calls share no writer state.
                final JsonValueWriter resolver = new JsonValueWriter(
                        writer,
                        objectEncoders,
                        valueEncoders,
                        fallbackEncoder,
                        formatOutput
                    );

                resolver.write(value, false);
                resolver.close();
            }

            @Override
            public String encodeToString(final Object value) {
                final StringWriter writer = new StringWriter();

                try {
                    // StringWriter itself never throws IOException, so only an encoder can raise
                    // one here; unchecked exceptions such as an EncodingException from the
                    // fallback still propagate.
                    encode(value, writer);
                }
                catch (final IOException exception) {
                    // Ignored; whatever was written so far is returned.
                }

                return writer.toString();
            }

        };
    }

    public JsonEncoderBuilder configure(final EncoderConfigurator configurator) {
        configurator.configure(this);
        return this;
    }

    public JsonEncoderBuilder setFormatOutput(final boolean format) {
        formatOutput = format;
        return this;
    }

    @Override
    public <T> JsonEncoderBuilder registerEncoder(
            final Class<T> type,
            final ObjectEncoder<? super T> encoder
        )
    {
        // Removing the value entry keeps the maps disjoint, so the last registration for a class
        // wins; for example, registering an object encoder for Date.class drops the built-in date
        // encoder.
        objectEncoders.put(type, encoder);
        valueEncoders.remove(type);
        return this;
    }

    /**
     * When a value encoder exists, no object encoder will be applied.
     *
     * @param type class of object to be encoded as JSON value.
     * @param valueEncoder value encoder.
     * @param <T> type of object to be encoded.
     * @return updated builder instance.
     */
    public <T> JsonEncoderBuilder putValueEncoder(
            final Class<T> type,
            final ValueEncoder<? super T> valueEncoder
        )
    {
        // The mirror of registerEncoder: this drops any object encoder for the same class, which
        // is why the constructor's defaults act as plain value encoders.
        valueEncoders.put(type, valueEncoder);
        objectEncoders.remove(type);
        return this;
    }

    private static final class DateEncoder implements ValueEncoder<Date> {

        /**
         * Z is a quoted literal, so correct output depends on the UTC zone set below; Date 0
         * formats as 1970-01-01T00:00:00.000Z, and Locale.US keeps the digits ASCII.
         */
        private static final DateFormat FORMATTER
            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(final Date date, final ValueSink resolver)
            throws IOException
        {
            final String text;
            // SimpleDateFormat keeps mutable state and the formatter is shared by every builder,
            // so concurrent encodes must serialize on it.
            synchronized (FORMATTER) {
                text = FORMATTER.format(date);
            }
            resolver.writeString(text);
        }

    }

}
