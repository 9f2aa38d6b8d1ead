<%@ page contentType="application/javascript; charset=UTF-8" pageEncoding="UTF-8" %>var lordeTiaSettings = { selectColumnsWhenEnabled: ${selectColumnsWhenEnabled ? 'true' : 'false'} };
