package com.fentanix.oss;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Configuration
public class OssConfiguration {

    @Bean(name = "multipartResolver")
    public MultipartResolver multipartResolver() {
        CommonsMultipartResolver resolver = new CommonsMultipartResolver();
        // DispatcherServlet looks the resolver up by the bean name "multipartResolver". UTF-8 lets
        // non-ASCII original file names decode correctly.
        resolver.setDefaultEncoding("utf-8");
        // Without this only POST bodies are parsed, and the PUT routes find no "file".
        resolver.setSupportedMethods("POST", "PUT");
        return resolver;
    }
}
