package org.fenlario.adapter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class OvirtAdapterApplication {

    public static void main(String[] args) {
        SpringApplication.run(OvirtAdapterApplication.class, args);
    }
}
