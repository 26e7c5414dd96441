/*
 * Serializable holder of one nullable Integer error code.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class ResultStatus implements Serializable
{
    public Integer Erro;
    public ResultStatus(Integer Erro)
    {
        this.Erro = Erro;
    }
}
