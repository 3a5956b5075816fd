/*
 * Builds the primary ObjectMapper from JacksonProperties. Date timestamp output follows the
 * property, and when byteArrayAsUtf8String is on, byte arrays are written as UTF-8 text instead of
 * Jackson's default Base64 string. The mapper is created directly with new, so the customizations
 * from Spring Boot's own Jackson auto-configuration are not applied to it.
 */
package org.fenlario.adapter.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@EnableConfigurationProperties(JacksonProperties.class)
public class JacksonConfiguration {

    @Bean
    @Primary
    public ObjectMapper objectMapper(JacksonProperties jacksonProperties) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                jacksonProperties.isWriteDatesAsTimestamps());
        if (jacksonProperties.isByteArrayAsUtf8String()) {
            SimpleModule module = new SimpleModule();
            module.addSerializer(byte[].class, new ByteArrayUtf8StringSerializer());
            mapper.registerModule(module);
        }
        return mapper;
    }

    private static final class ByteArrayUtf8StringSerializer extends StdSerializer<byte[]> {
        ByteArrayUtf8StringSerializer() {
            super(byte[].class);
        }

        @Override
        public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (value == null) {
                gen.writeNull();
            } else {
                // Decoding as UTF-8 replaces invalid byte sequences with the replacement
                // character, so arbitrary binary data does not survive the round trip.
                gen.writeString(new String(value, StandardCharsets.UTF_8));
            }
        }
    }
}
