package org.fenlario.adapter.persistence;

import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface VirtualDiskRepository extends JpaRepository<VirtualDiskEntity, String> {

    /** Deletes the row if there is one; a missing id is not an error. */
    @Override
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("delete from VirtualDiskEntity d where d.id = ?1")
    void deleteById(String id);
}
