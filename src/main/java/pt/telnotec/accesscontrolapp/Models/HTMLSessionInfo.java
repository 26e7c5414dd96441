/*
 * Serializable reply carrying an HTML string and a result holding an error code.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class HTMLSessionInfo implements Serializable
{
    /**
     * A non-static inner class, so an instance needs an enclosing HTMLSessionInfo; it is a
     * separate type from Models.ResultStatus even though both have the same shape.
     */
    public class ResultStatus implements Serializable
    {
        public Integer Erro;
        public ResultStatus(Integer Erro)
        {
            this.Erro = Erro;
        }
    }

    public String strHtml;
    public ResultStatus Resultado;

    public HTMLSessionInfo(String strHtml, ResultStatus Resultado)
    {
        this.strHtml = strHtml;
        this.Resultado = Resultado;
    }
}
