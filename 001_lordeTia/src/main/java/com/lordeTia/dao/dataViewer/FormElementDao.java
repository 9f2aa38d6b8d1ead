/*
 * Declares a DAO for FormElementEntity with one extra query for the newest creation timestamp.
 */
package com.lordeTia.dao.dataViewer;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.dataViewer.FormElementEntity;

import java.time.LocalDateTime;

public interface FormElementDao extends LordeTiaBaseDao<FormElementEntity> {

  LocalDateTime findNewestCreatedAt();

}
