/*
 * Spring-bound settings under the adapter.jackson prefix, read and written through the is/set
 * pairs; when the property is absent, writeDatesAsTimestamps stays false and byteArrayAsUtf8String
 * stays true.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "adapter.jackson")
public class JacksonProperties {

    private boolean writeDatesAsTimestamps = false;

    private boolean byteArrayAsUtf8String = true;

    public boolean isWriteDatesAsTimestamps() {
        return writeDatesAsTimestamps;
    }

    public void setWriteDatesAsTimestamps(boolean writeDatesAsTimestamps) {
        this.writeDatesAsTimestamps = writeDatesAsTimestamps;
    }

    public boolean isByteArrayAsUtf8String() { return byteArrayAsUtf8String; }

    public void setByteArrayAsUtf8String(boolean byteArrayAsUtf8String) {
        this.byteArrayAsUtf8String = byteArrayAsUtf8String;
    }
}
