/*
 * Serves form metadata for a synchronization's table by delegating to the injected SysDataProvider
 * and caching lookups through CacheService. Cache keys combine the table name, the view name or id
 * where one applies, and the provider key, so results from different providers get different keys.
 * The two fill methods build a new FormSectionElementDto from each input element and set the
 * column type, length or related table on that copy, using column metadata from getSncObject.
 * getFormTitleColumn prefers the table's display value column and otherwise falls back to the
 * cached list elements of the default view.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;
import com.lordeTia.dto.RelatedTableDto;
import com.lordeTia.dto.TableElementDto;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.sysuimetadata.SysDataProvider;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Provides data for forms.
 */

@Service
public class SysFormsServiceImpl implements SysFormsService {

    public static final String SYS_ID_COLUMN = "sys_id";

    public static final String VIEW_COLUMN = "view";
    public static final String SYS_UI_SECTION_COLUMN = "sys_ui_section";
    public static final String ELEMENT_COLUMN = "element";
    public static final String POSITION_COLUMN = "position";

    public static final String LABEL_COLUMN = "label";
    public static final String LANGUAGE_COLUMN = "language";

    /**
     * Injected under the switchingSysMetadataSource qualifier; its provider key is part of every
     * cache key built in this class.
     */
    private final SysDataProvider sysDataProvider;
    private final CacheService cacheService;

    @Autowired
    public SysFormsServiceImpl(@Qualifier("switchingSysMetadataSource") SysDataProvider sysDataProvider,
                               CacheService cacheService) {
        this.sysDataProvider = sysDataProvider;
        this.cacheService = cacheService;
    }

    @Override
    public List<FormListElementDto> getFormListElements(SynchronizationEntity sync, String viewName) {
        String tableName = sync.getSnowObject().getName();
        // Example: table incident and view "Default view" give the key [incident, Default view,
        // providerKey]. The supplier is handed to CacheService rather than called here, so the
        // provider query runs only when the cache invokes it.
        List<Object> keyParams = List.of(tableName, viewName, this.sysDataProvider.getProviderKey());
        return cacheService.get("formListElementsCache",
                keyParams,
                () -> this.sysDataProvider.getFormListElements(sync, viewName));
    }

    @Override
    public List<FormSectionElementDto> getFormSectionElements(SynchronizationEntity sync, String viewId) {
        String tableName = sync.getSnowObject().getName();
        // Uses a separate cache from the list elements and is keyed by view id rather than view
        // name.
        List<Object> keyParams = List.of(tableName, viewId, this.sysDataProvider.getProviderKey());
        return cacheService.get("formSectionElements",
                keyParams,
                () -> this.sysDataProvider.getFormSectionElements(sync, viewId));
    }

    @Override
    public Set<FormColumnLabelDto> getFormColumnLabels(SynchronizationEntity sync) {
        // Labels are looked up per table, so the key has no view part.
        List<Object> keyParams = List.of(sync.getSnowObject().getName(), this.sysDataProvider.getProviderKey());
        return cacheService.get("formColumnLabelsCache",
                keyParams,
                () -> this.sysDataProvider.getFormColumnLabels(sync));
    }

    @Override
    public List<FormSectionElementDto> fillColumnTypes(SynchronizationEntity sync,
                                                       List<FormSectionElementDto> formElementDtoList) {

        // The object is fetched once before the stream, so every element is matched against the
        // same column list.
        AbstractElementDto abstractElementDto = this.sysDataProvider.getSncObject(SysDataProviderRequest.fromSync(sync,true));

        return formElementDtoList.stream().map(element -> {
            FormSectionElementDto newElement = new FormSectionElementDto(element);

            // Matching is case-insensitive and takes the first column with an equal name. An
            // element with no matching column is returned without its type or length being set
            // here.
            Optional<ColumnDto> maybeColumnType = abstractElementDto.getColumns().stream()
                    .filter(type -> type.getName().equalsIgnoreCase(newElement.getColumnName()))
                    .findFirst();

            maybeColumnType.ifPresent(elementDto -> {
                newElement.setInternalType(elementDto.getType());
                newElement.setMaxLength(elementDto.getLength());
            });
            return newElement;
        }).toList();
    }


    @Override
    public List<FormSectionElementDto> fillRelatedTablesData(SynchronizationEntity sync, List<FormSectionElementDto> formElementDtoList) {
        // The key has no view part, because reference columns belong to the table whatever form
        // shows them.
        List<Object> keyParams = List.of(sync.getSnowObject().getName(), this.sysDataProvider.getProviderKey());

        // related tables keyed by lower-cased column name, cached per table and provider
        Map<String, RelatedTableDto> relatedTableMap =
                cacheService.get("relatedTablesCache",
                        keyParams,
                        () -> {
                                // Collectors.toMap throws IllegalStateException if two reference
                                // columns share the same lower-cased name.
                                var relatedTableList = retrieveReferenceTableList(sync);
                                return relatedTableList.stream().collect(
                                        Collectors.toMap(RelatedTableDto::getColumnName, relatedTableDto -> relatedTableDto));
                            });


        return formElementDtoList.stream().map(element -> {
            FormSectionElementDto newElement = new FormSectionElementDto(element);

            // Keys were lower-cased when the map was built, so "Caller_ID" looks up "caller_id". A
            // column without a reference gets null, and that null is set as its related table.
            RelatedTableDto relatedTable = relatedTableMap.get(element.getColumnName().toLowerCase());
            newElement.setRelatedTable(relatedTable);
            return newElement;
        }).toList();
    }

    @Override
    public String getFormTitleColumn(SynchronizationEntity sync) {
        // first query if the table has a display value column

        String titleColumn = retrieveTitleColumnForTable(sync);
        // Null here means the object is not a TableElementDto or has no display value column.
        if (titleColumn != null) {
            return titleColumn;
        }

        // fall back to the first column of the default list view
        List<FormListElementDto> listElements = this.getFormListElements(sync, "Default view");

        // If the default view has no elements, the result is an empty string rather than null.
        return !listElements.isEmpty() ? listElements.getFirst().getColumnName() : "";
    }

    /**
     * Used only by the cache loader in fillRelatedTablesData. It keeps columns whose reference is
     * non-null, paired with the lower-cased column name.
     */
    private List<RelatedTableDto> retrieveReferenceTableList(SynchronizationEntity synchronizationEntity) {

        AbstractElementDto abstractElementDto = this.sysDataProvider.getSncObject(SysDataProviderRequest.fromSync(synchronizationEntity,true));

        return abstractElementDto.getColumns().stream()
                .filter(column -> column.getReference() != null)
                .map(column -> new RelatedTableDto(column.getName().toLowerCase(), column.getReference()))
                .toList();
    }

    private String retrieveTitleColumnForTable(SynchronizationEntity sync) {
        AbstractElementDto abstractElementDto = this.sysDataProvider.getSncObject(SysDataProviderRequest.fromSync(sync,true));

        // Any other kind of AbstractElementDto yields null, which sends the caller to the
        // list-view fallback.
        if(abstractElementDto instanceof TableElementDto table) {
            ColumnDto column = table.getDisplayValueColumn();
            return column != null ? column.getName() : null;
        }

        return null;
    }
}
