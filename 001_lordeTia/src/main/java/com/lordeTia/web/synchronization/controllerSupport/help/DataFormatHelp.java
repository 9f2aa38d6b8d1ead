/*
 * Builds the help reference for the data format field: a fixed message key plus one numeric flag
 * per listed data format, telling whether that format is among the offered choices.
 */
package com.lordeTia.web.synchronization.controllerSupport.help;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.web.synchronization.controllerSupport.CreateSynchronizationControllerSupport;
import com.lordeTia.web.synchronization.controllerSupport.FieldHelp;

import java.util.List;
import java.util.stream.Stream;

public class DataFormatHelp {

    public static FieldHelp prepareHelpForDataFormatField(ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<DataFormat>> dataFormats) {
        return new FieldHelp(
            "application.createSynchronizationForm.dataFormat.help",
            prepareHelpArgumentsForDataFormatField(dataFormats));
    }

    private static List<Object> prepareHelpArgumentsForDataFormatField(ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<DataFormat>> dataFormats) {
        // The flags are positional message arguments in this fixed order, so reordering the list
        // changes which flag each position carries. For example, offering only CSV_FILES and FILES
        // yields 0,1,0,1,0,0,0.
        return Stream.of(
            DataFormat.DATABASE_TABLE,
            DataFormat.CSV_FILES,
            DataFormat.PARQUET_FILES,
            DataFormat.FILES,
            DataFormat.CSV_FILES_PACKAGE,
            DataFormat.XML_FILES_PACKAGE,
            DataFormat.FILES_PACKAGE
        ).<Object>map(it -> dataFormats.stream().anyMatch(df -> df.getItem() == it) ? 1 : 0).toList();
    }

}
