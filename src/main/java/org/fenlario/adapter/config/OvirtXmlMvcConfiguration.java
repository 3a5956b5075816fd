/*
 * Puts the XML converter at the front of Spring MVC's converter list and hands it the
 * application's ObjectMapper, so its map conversion follows the same Jackson settings.
 */
package org.fenlario.adapter.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class OvirtXmlMvcConfiguration implements WebMvcConfigurer {

    private final ObjectMapper objectMapper;

    public OvirtXmlMvcConfiguration(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Index 0 makes it checked before the defaults, and it only takes XML media types;
        // extendMessageConverters keeps the default converters rather than replacing them.
        converters.add(0, new OvirtXmlHttpMessageConverter(objectMapper));
    }
}
