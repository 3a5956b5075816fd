/*
 * Saves a virtual disk row in the configured MySQL database, deletes it twice by id and checks
 * that it is gone, so deleting a row that no longer exists must not throw.
 */
package org.fenlario.adapter.persistence;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;

@DataJpaTest(properties = {
        "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/ovirt_adapter",
        "spring.datasource.username=adapter",
        "spring.datasource.password=adapter",
        "spring.jpa.hibernate.ddl-auto=update"})
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
class VirtualDiskRepositoryTest {

    @Autowired
    private VirtualDiskRepository repository;

    @Test
    void deleteByIdRemovesTheRowAndToleratesAMissingOne() {
        repository.saveAndFlush(new VirtualDiskEntity("disk-delete-test", "d", "1048576"));
        repository.deleteById("disk-delete-test");
        repository.deleteById("disk-delete-test");
        assertFalse(repository.findById("disk-delete-test").isPresent());
    }
}
